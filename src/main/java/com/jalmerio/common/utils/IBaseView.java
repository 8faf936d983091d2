/*
 * Callbacks a page implements to show and hide loading, report an error, show a short message and
 * expose its Context.
 */
package com.jalmerio.common.utils;

import android.content.Context;

/**
 * 页面的加载、错误和提示
 */
public interface IBaseView {

    void showLoading();

    void hideLoading();

    void showErr();

    void showToast(String text);

    Context getContext();
}
