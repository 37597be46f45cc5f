package app.ads.render

/**
 * Screen position (px) of a popup or PIP window, as given by the host in the settings;
 * read as `x`/`y` by InterstitialPopup (window layout params) and PipAdController / InAppPIPView.
 */
data class AdCoordinates(val x: Int, val y: Int)
