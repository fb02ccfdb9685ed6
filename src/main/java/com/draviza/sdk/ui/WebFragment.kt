package com.draviza.sdk.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.draviza.sdk.util.SharePrefUtil

/**
 * The FAQ tab: the game's FAQ page, at the address init kept under SharePrefUtil.SP_FAQ_URL.
 */
class WebFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        BaseWebView(requireContext(), null).apply {
            (SharePrefUtil.readObject(requireContext(), SharePrefUtil.SP_FAQ_URL) as? String)
                ?.takeIf { it.isNotEmpty() }
                ?.let { loadUrl(it) }
        }
}
