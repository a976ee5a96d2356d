package util;

/**
 * The site's addresses.
 */
public final class ServerUrls {
    /** The site: a stand-in on this machine (stubs/site/SiteServer.java). */
    public static final String SITE = "http://localhost:8080";

    public static final ServerUrls instance = new ServerUrls();

    /** The site's root, to which a home id and "/home/0.html" are added. */
    public String getBaseUrl() {
        return SITE + "/";
    }

    /** The web login page, to which "/register", "/lost_password" and "/login" are added. */
    public String getFallbackUrl() {
        return SITE;
    }
}
