/*
 * Registers a web destination that shows modal sheet routes as a bottom sheet, adding no behaviour
 * of its own.
 */
package com.quarelio.android.features.web

import dev.hotwire.navigation.destinations.HotwireDestinationDeepLink
import dev.hotwire.navigation.fragments.HotwireWebBottomSheetFragment

@HotwireDestinationDeepLink(uri = "hotwire://fragment/web/modal/sheet")
class WebModalFragment : HotwireWebBottomSheetFragment()
