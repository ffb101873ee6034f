/*
 * Carries a user together with a logged-in flag, both set by the constructor, as one notice of a
 * user change.
 */
package jp.velvaro.mdviewer.data.event;

import jp.velvaro.mdviewer.data.model.User;

/**
 * ユーザー情報の変更通知
 */
public class UserChangeEvent {
    public boolean loggedIn;
    public User user;

    public UserChangeEvent(User user, boolean loggedIn ){
        this.user = user;
        this.loggedIn = loggedIn;
    }
}
