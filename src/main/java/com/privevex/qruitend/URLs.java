package com.privevex.qruitend;

public class URLs {
    /**
     * Every other URL here is built on this root, so it must keep its trailing slash.
     */
    public static final String ROOT_URL = System.getProperty("qruitend.root_url", "https://app.example/app/");
    public static final String PROFILE_IMG_URL = ROOT_URL + "photo/";
    public static final String BUSINESS_IMG_URL = ROOT_URL + "businesscard_qr/";
    public static final String BUSINESS_LOGO_URL = ROOT_URL + "businesscard_logo/";
    public static final String URL_EXPORT_MEMBERS  = URLs.ROOT_URL + "export_my_members.php";
    public static final String URL_EXPORT_PEOPLE  = URLs.ROOT_URL + "export_my_events_people.php";
    /** Stored files such as the lists' QR images, by the path the server gives. */
    public static final String STORAGE_URL = ROOT_URL + "storage/";
}
