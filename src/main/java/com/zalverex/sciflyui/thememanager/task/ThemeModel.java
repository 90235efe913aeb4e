/*
 * Holds one theme entry for the UI: where it comes from, its descriptive text, remote and local
 * locations, and download progress flags, all as public fields read and written directly. The
 * local path defaults to Constant.CACHE_PATH and the package name to a fixed default, which the
 * four-argument constructor overrides along with version, URL and title. Two entries are equal
 * when their title and version strings match.
 */
package com.zalverex.sciflyui.thememanager.task;

import android.widget.ProgressBar;

import com.zalverex.sciflyui.thememanager.util.Constant;

public class ThemeModel {
    /**
     * 主题类型
     *
     */
    public enum TYPE {
        LOCAL, ONLINE, DEFAULT
    }

    public TYPE mType;

    public String mTitle;

    public String mAuther;

    public String mThemeVersion;

    public String mPlatformVersion;

    public String mThumbUrl;

    public String mIntroduction;

    public String mDownloadUrl;

    public String mLocalUrl = Constant.CACHE_PATH;

    public String mPkgName = "theme.test";

    public boolean isDownload = false;

    public boolean isError = false;

    /**
     * Progress value starts at 0 and is kept alongside the isDownload, isError and
     * downloadIsCompleted flags.
     */
    public int mProgress = 0;

    public boolean downloadIsCompleted = false;

    public int mId;

    /**
     * The model keeps a reference to the view that shows its progress.
     */
    public ProgressBar mProgressBar;

    public ThemeModel() {

    }

    public ThemeModel(TYPE type) {
        mType = type;
    }

    /**
     * @param pkgName p
     * @param version v
     * @param url url
     * @param taskName t
     */
    public ThemeModel(String pkgName, String version, String url, String taskName) {
        this.mPkgName = pkgName;
        this.mThemeVersion = version;
        this.mDownloadUrl = url;
        this.mTitle = taskName;
    }

    @Override
    public String toString() {
        return "type:" + mType + "; title:" + mTitle + "; auther:"
                + mAuther + "; ver:" + mThemeVersion + "; plVer:"
                + mPlatformVersion + "; thumb:" + mThumbUrl + "; des:"
                + mIntroduction + ";url:" + mDownloadUrl +
                ";mLocalUrl:" + mLocalUrl;
    }

    @Override
    public boolean equals(Object mod) {
        if (mod == null) {
            return false;
        }
        if (mod instanceof ThemeModel) {
            ThemeModel model = (ThemeModel) mod;
            // Compares the concatenation of title and version, so a title "Blue" with version
            // "1.0" matches another entry with the same pair; a null title or version takes part
            // as the text "null".
            if ((model.mTitle + model.mThemeVersion).equals(mTitle
                    + mThemeVersion)) {
                return true;
            }
        }
        return false;
    }

}
