/*
 * Keeps the list of advertisement entries and places their views inside one FrameLayout to match
 * the pages a book view reports. layoutAdvertisements maps each page key to an entry, creates a
 * view through the provider the first time that entry qualifies, then scales and moves the view
 * onto its page. Entries that did not qualify in that pass lose their view. Each entry's view
 * field is the state shared by these passes and by removeAdvertisementViews, which detaches every
 * view.
 */
package com.talbeza.bookreader;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.welvimex.android.chogazo.core.BookView;

/**
 * 広告の配置・レイアウトを管理するクラス
 */
class AdvertisementManager {
    /**
     * Entry plus the view currently added to the container for it; null while no view is attached.
     */
    private static class Advertisement extends AdvertisementDeployment {
        private View view;
    }

    @NonNull
    private FrameLayout container;
    @NonNull
    private ArrayList<Advertisement> advertisements;

    /**
     * すべての広告ビューを削除する。
     */
    void removeAdvertisementViews() {
        for (Advertisement ad : advertisements) {
            if (ad.view != null) {
                container.removeView(ad.view);
                ad.view = null;
            }
        }
    }

    /**
     * 広告設定を取得する。
     *
     * @return 設定
     */
    @NonNull
    AdvertisementDeployment[] getDeployments() {
        // Builds a new array on each call, but its elements are the live entries, so changes to
        // slug or sortOrder made through them show up here too.
        return advertisements.toArray(new AdvertisementDeployment[0]);
    }

    /**
     * 広告ビューを表示・表示更新・隠すする。
     * <p>
     * サイズがコンテナと一致し、かつ広告に対応するページのみ広告ビューが表示される。
     * <p>
     * ビューはそれ以外の時点で削除されるため、ページを切りかえると広告ビューの内部状態がリセットされる。
     *
     * @param provider 広告ビューの作成・生成を行うプロバイダオブジェクト
     * @param pageStatuses 各ページの状態
     */
    void layoutAdvertisements(@NonNull AdvertisementViewProvider provider,
                              @NonNull List<BookView.PageStatus> pageStatuses) {
        // pageStatuses を元に、広告ビューをレイアウトする。
        // また広告に対応しないページが表示された場合、広告ビューを一度削除する。
        Set<Advertisement> keeping = new HashSet<>();
        for (BookView.PageStatus status : pageStatuses) {
            Advertisement ad = findAdvertisement(status.getKey());
            // A page qualifies only if its key names an entry and its size equals the container's:
            // with a 1080x1920 container, a 1080x1920 page shows the ad while a 540x960 page is
            // skipped.
            boolean hasView = ad != null &&
                    container.getWidth() == status.getSize().width &&
                    container.getHeight() == status.getSize().height;
            if (!hasView)
                continue;

            View prevView = ad.view;
            // Recorded before any view is created, so the removal loop below keeps this entry's
            // view.
            keeping.add(ad);
            if (prevView == null) {
                View newView = provider.createView(ad, status.getSize().width, status.getSize().height);
                ad.view = newView;
                // Index 1 places the ad above the container's first child, so the container must
                // already hold at least one child.
                container.addView(
                        newView,
                        1,
                        new ViewGroup.LayoutParams(status.getSize().width, status.getSize().height));
            }
            layoutView(ad, status);
        }
        // Entries no page matched in this call are detached, so a later match builds a fresh view
        // through the provider.
        for (Advertisement ad : advertisements) {
            if (ad.view != null && !keeping.contains(ad)) {
                container.removeView(ad.view);
                ad.view = null;
            }
        }
    }

    /**
     * ビューをレイアウトする。
     *
     * @param ad 広告
     * @param status 広告スロットに対応するページの状態
     */
    private void layoutView(@NonNull Advertisement ad, @NonNull BookView.PageStatus status) {
        View view = ad.view;
        if (view != null) {
            view.setPivotX(0.f);
            view.setPivotY(0.f);
            view.setScaleX(status.getScale());
            view.setScaleY(status.getScale());
            view.setTranslationX(status.getDrawingArea().left);
            view.setTranslationY(status.getDrawingArea().top);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * スラグからエントリを検索する。
     *
     * @param slugWithPrefix プレフィックスつきのスラグ(例: advertisement-**** など)
     * @return エントリ
     */
    private Advertisement findAdvertisement(@NonNull String slugWithPrefix) {
        // Keys without the prefix never match. For key "advertisement-top", prefixLength is 14 and
        // slugLength 3, so only a slug of length 3 equal to "top" matches; the length check makes
        // this an exact match, and the first such entry wins.
        if (!slugWithPrefix.startsWith("advertisement-"))
            return null;
        int prefixLength = "advertisement-".length();
        int slugLength = slugWithPrefix.length() - prefixLength;
        for (Advertisement ad : advertisements) {
            if (ad.slug.length() == slugLength &&
                    slugWithPrefix.startsWith(ad.slug, prefixLength)) {
                return ad;
            }
        }
        return null;
    }
}
