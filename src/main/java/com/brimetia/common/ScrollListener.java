/*
 * Callback for a view that has been scrolled to its bottom.
 */
package com.brimetia.common;

public interface ScrollListener
{
    void onScrolledToBottom();
}
