package com.selbelia.mntdisplay.display

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Builds the injected viewport `<meta>` directives for a given layout width and WebView geometry.
 *
 * Pure data: it performs no DOM or platform access, so it is fully unit-testable. When
 * [layoutWidth] is not a valid positive width, [isActive] is false and nothing is injected.
 */
class ViewportScript(
    val layoutWidth: Int,
    val webViewWidthPx: Int,
    val webViewHeightPx: Int,
    val density: Float,
) {
    /** Width of the baseline device-pixel CSS viewport before our layout override. */
    val defaultCssViewportWidth: Double? =
        if (webViewWidthPx > 0 && density > 0f) webViewWidthPx / density.toDouble() else null

    /** Height of the baseline device-pixel CSS viewport before our layout override. */
    val defaultCssViewportHeight: Double? =
        if (webViewHeightPx > 0 && density > 0f) webViewHeightPx / density.toDouble() else null

    /**
     * isActive has no backing field, so reading it during construction sees the already-set
     * layoutWidth and defaultCssViewportWidth; when it is true this value is non-null. Example:
     * 1080 px at density 3.0 gives 360 CSS px, and layoutWidth 1280 gives 360 / 1280 = 0.28125.
     */
    val initialScale: Double? =
        defaultCssViewportWidth?.takeIf { isActive }?.let { it / layoutWidth.toDouble() }

    /**
     * The `content` value to inject, or null when inactive. It pins the document layout width to
     * [layoutWidth] and sets the initial scale that fits that width into the WebView.
     */
    val metaContent: String? =
        if (isActive) {
            "width=${layoutWidth}, initial-scale=${formatScale(initialScale!!)}"
        } else {
            null
        }

    /** True when a layout viewport should be injected (a concrete width is configured). */
    val isActive: Boolean
        get() = layoutWidth > 0 && LayoutWidth.isValid(layoutWidth) && defaultCssViewportWidth != null

    /**
     * The full viewport script to run at document start, or null when inactive.
     *
     * It sets a viewport `<meta>` once the document head exists, merging the configured directives
     * into any the page already declares: the page's `width` and scale directives are replaced, its
     * other directives are kept. Until the head exists, a MutationObserver retries.
     */
    val script: String? = metaContent?.let { build(it) }

    /**
     * The content is spliced into a single-quoted JS literal and holds only directive names,
     * digits, '=', ',' and '.'. apply() runs at once; without a head, a MutationObserver retries
     * until it succeeds, and without MutationObserver the script gives up.
     */
    private fun build(content: String): String =
        """
        |(function () {
        |  var doc = document;
        |  if (!doc) { return; }
        |  var content = '$content';
        |  var overridden = { ${OVERRIDDEN_DIRECTIVES.joinToString(", ") { "'$it': true" }} };
        |  var applied = false;
        |  var observer = null;
        |  function merge(existing) {
        |    if (!existing) { return content; }
        |    var parts = existing.split(/[,;]/);
        |    var kept = [];
        |    for (var i = 0; i < parts.length; i++) {
        |      var part = parts[i].trim();
        |      if (!part) { continue; }
        |      var eq = part.indexOf('=');
        |      var key = (eq < 0 ? part : part.substring(0, eq)).trim().toLowerCase();
        |      if (!key || overridden[key] === true) { continue; }
        |      kept.push(part);
        |    }
        |    return kept.length === 0 ? content : content + ', ' + kept.join(', ');
        |  }
        |  function apply() {
        |    var head = doc.head || doc.getElementsByTagName('head')[0];
        |    if (!head) { return false; }
        |    var metas = doc.querySelectorAll('meta[name="viewport"]');
        |    if (metas.length === 0) {
        |      var meta = doc.createElement('meta');
        |      meta.setAttribute('name', 'viewport');
        |      meta.setAttribute('content', content);
        |      head.insertBefore(meta, head.firstChild);
        |    } else {
        |      for (var j = 0; j < metas.length; j++) {
        |        var merged = merge(metas[j].getAttribute('content'));
        |        if (metas[j].getAttribute('content') !== merged) { metas[j].setAttribute('content', merged); }
        |      }
        |    }
        |    return true;
        |  }
        |  applied = apply();
        |  if (applied || typeof MutationObserver !== 'function') { return; }
        |  observer = new MutationObserver(function () {
        |    if (apply()) { observer.disconnect(); }
        |  });
        |  observer.observe(doc.documentElement || doc, { childList: true, subtree: true });
        |})();
        |""".trimMargin()

    companion object {
        // These keys are dropped from a page's existing viewport content before the configured
        // directives are prepended; keys match case-insensitively. For example
        // 'width=device-width, initial-scale=1, user-scalable=no' becomes 'width=1280,
        // initial-scale=0.28125, user-scalable=no'.
        val OVERRIDDEN_DIRECTIVES = listOf(
            "width",
            "initial-scale",
            "minimum-scale",
            "maximum-scale",
        )

        /** Renders a scale with up to six fractional digits and no trailing zeros (e.g. 0.699856). */
        fun formatScale(scale: Double): String =
            BigDecimal(scale).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }
}
