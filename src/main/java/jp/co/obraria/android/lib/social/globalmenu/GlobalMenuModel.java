/*
 * Holds one global menu button's settings. The view id and label are fixed at construction, while
 * the link and sound switch can be replaced later by Consts.setGlobalMenuLinkAndPlaySound.
 * Instances live in the shared Consts.mGLOBALMenuModelArray, so every reader sees a change.
 */
package jp.co.obraria.android.lib.social.globalmenu;

/**
 * グローバルメニューのボタン1つ分の設定
 */
public class GlobalMenuModel {
    private final int mResourceId;
    private String mGlobalMenuLink;
    private final String mGlobalMenuLinkLabel;
    private boolean mPlaySoundMode;

    public GlobalMenuModel(int resourceId, String link, String label, boolean playSoundMode) {
        mResourceId = resourceId;
        mGlobalMenuLink = link;
        mGlobalMenuLinkLabel = label;
        mPlaySoundMode = playSoundMode;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public String getGlobalMenuLink() {
        return mGlobalMenuLink;
    }

    public void setGlobalMenuLink(String link) {
        mGlobalMenuLink = link;
    }

    public String getGlobalMenuLinkLabel() {
        return mGlobalMenuLinkLabel;
    }

    public boolean getPlaySoundMode() {
        return mPlaySoundMode;
    }

    public void setPlaySoundMode(boolean playSoundMode) {
        mPlaySoundMode = playSoundMode;
    }
}
