/*
 * Callback contract with two methods: setWelcomePage(action, pageIndex) and jumpToLogin().
 */
package com.bratavik.hyr.manager.main.welcome;

public interface WelcomeSlideListener {
    void setWelcomePage(String action, int pageIndex);

    void jumpToLogin();
}
