/*
 * Holds the fixed list of games that the game tab shows, built once in a static initializer. Each
 * DummyItem is an immutable record of display strings: money label, caption, join count, title,
 * category tag, button text and icon URL.
 */
package com.prinevik.app.duotaojin.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 游戏列表的内容
 */
public class DummyContent {

    /**
     * Public and mutable, so any change to this list alters what every adapter built from it
     * shows.
     */
    public static final List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    static {
        ITEMS.add(new DummyItem("+5元", "玩游戏赚钱", "3000", "游戏一", "休闲", "马上赚", "http://app.example/Public/game1.png"));
        ITEMS.add(new DummyItem("+8元", "玩游戏赚钱", "2000", "游戏二", "益智", "马上赚", "http://app.example/Public/game2.png"));
        ITEMS.add(new DummyItem("+10元", "玩游戏赚钱", "1000", "游戏三", "角色", "马上赚", "http://app.example/Public/game3.png"));
    }

    public static class DummyItem {
        public final String money;
        public final String playgame;
        /**
         * The join count as plain digits; MainActivityTest expects the row to show "3000" as
         * "已有3000+人参与".
         */
        public final String yiyourencanyu;
        public final String title;
        public final String tag;
        public final String mashangzhuan;
        public final String icon_url;

        public DummyItem(String money, String playgame, String yiyourencanyu, String title, String tag, String mashangzhuan, String icon_url) {
            this.money = money;
            this.playgame = playgame;
            this.yiyourencanyu = yiyourencanyu;
            this.title = title;
            this.tag = tag;
            this.mashangzhuan = mashangzhuan;
            this.icon_url = icon_url;
        }
    }
}
