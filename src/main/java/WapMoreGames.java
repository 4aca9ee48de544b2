/*
 * Reads link settings from the MIDlet's application properties and opens them with
 * platformRequest. The constructor loads one link from the WAP_MORE_GAMES property, then a list
 * from the numbered properties Tj1Url, Tj2Url and so on. A load failure writes the static
 * errorMessage, which all instances share. A list index also selects entries of the GameText title
 * and promo arrays, which are read in step with urls.
 */
import javax.microedition.midlet.MIDlet;

public class WapMoreGames {
    private MIDlet midlet;
    private final String wapKey = "WAP_MORE_GAMES";
    private String wapUrl = null;
    private String[] urls;

    private int urlCount;
    /**
     * Holds the last load error; this class only sets it, so a later instance that loads fine
     * keeps an earlier message.
     */
    public static String errorMessage = null;

    public WapMoreGames(MIDlet midlet) {
        this.midlet = midlet;
        loadWapUrl();
        loadUrls();
    }

    /**
     * After this, hasWapUrl returns false.
     */
    public void clearWapUrl() {
        wapUrl = null;
    }

    private void loadWapUrl() {
        try {
            wapUrl = midlet.getAppProperty(wapKey);
        } catch (Exception ignore) {
        }
        // A failed read and a missing property both leave wapUrl null and set the error.
        if (wapUrl == null) {
            errorMessage = "JAD中的 WAP_MORE_GAMES 数据错误";
        }
    }

    public boolean hasWapUrl() {
        return wapUrl != null;
    }

    public String getConfirmMessage() {
        return "是否关闭游戏软件进入QQ的Wap网站？";
    }

    public void openWapSite() {
        try {
            // Errors, including a refused request, are dropped, so the caller gets no sign of
            // failure.
            midlet.platformRequest(wapUrl);
        } catch (Exception ignore) {
        }
    }

    /**
     * Properties are read in order from Tj1Url up to the first missing one, and urls grows by one
     * each time. With Tj1Url and Tj2Url set and Tj3Url absent, urlCount ends at 2.
     */
    private void loadUrls() {
        String url = null;
        urlCount = 0;
        urls = null;
        for (int i = 1; ; i++) {
            try {
                url = null;
                url = midlet.getAppProperty("Tj" + i + "Url");
                if (url == null) {
                    // The loop always ends on a missing key; only a missing first key is an
                    // error, as a later one just ends the list.
                    if (urls == null) {
                        errorMessage = "JAD中缺少 Tj" + i + "Url" + " 信息";
                    }
                } else {
                    if (urls == null) {
                        urlCount = 1;
                        urls = new String[urlCount];
                        urls[0] = url;
                    } else {
                        String[] newUrls = new String[urlCount + 1];
                        System.arraycopy(urls, 0, newUrls, 0, urlCount);
                        newUrls[urlCount] = url;
                        urlCount += 1;
                        urls = newUrls;
                    }
                }
            } catch (Exception ignore) {
                // url was cleared before the read, so an exception leaves it null and the loop
                // ends here too.
                errorMessage = "JAD中缺少 Tj" + i + "Url" + " 信息";
            }
            if (url != null) {
                continue;
            }
            break;
        }
    }

    public int getUrlCount() {
        return urlCount;
    }

    /**
     * Returns null from urlCount up; the GameText arrays need at least as many entries as there
     * are urls.
     */
    public String getTitle(int index) {
        if (index >= urlCount) {
            return null;
        }
        return GameText.gameTitles[index];
    }

    public String getLabel(int index) {
        if (index >= urlCount) {
            return null;
        }
        return GameText.promoTexts[index];
    }

    public void openUrl(int index) {
        if (index >= urlCount) {
            return;
        }
        try {
            midlet.platformRequest(urls[index]);
        } catch (Exception ignore) {
        }
    }

}
