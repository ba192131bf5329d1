/*
 * Callbacks for the start and end of showing an ad.
 */
package com.lanrenex.util;

public interface OnShowAdCompleteListener {

    void onStartShowAd();

    void onShowAdComplete();
}
