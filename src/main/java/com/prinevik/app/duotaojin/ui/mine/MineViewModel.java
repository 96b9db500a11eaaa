/*
 * A ViewModel with no state or methods beyond its empty constructor.
 */
package com.prinevik.app.duotaojin.ui.mine;

import androidx.lifecycle.ViewModel;

public class MineViewModel extends ViewModel {

    public MineViewModel() {

    }
}
