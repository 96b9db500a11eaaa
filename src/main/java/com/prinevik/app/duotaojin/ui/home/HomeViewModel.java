/*
 * A ViewModel with no fields or logic; its constructor does nothing.
 */
package com.prinevik.app.duotaojin.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {

    public HomeViewModel() {

    }
}
