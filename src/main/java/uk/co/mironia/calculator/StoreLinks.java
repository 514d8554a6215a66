/*
 * Holds, for each supported store, a display name and two URL prefixes to which a package name is
 * appended to form the store links.
 */
package uk.co.mironia.calculator;

/**
 * The store that sells the Plus version: its name for the about and upgrade texts, and the links
 * that openStoreLink() tries in turn (the store's own URI first, then the web page).
 */
public enum StoreLinks
{
	GOOGLE("Google Play", "market://details?id=", "https://play.google.com/store/apps/details?id=");

	private final String storeName;
	private final String appStoreUrl;
	private final String webStoreUrl;

	StoreLinks(String storeName, String appStoreUrl, String webStoreUrl)
	{
		this.storeName = storeName;
		this.appStoreUrl = appStoreUrl;
		this.webStoreUrl = webStoreUrl;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public String getAppStoreUrl(String packageName)
	{
		// Plain concatenation with no encoding, so the package name must already be valid as the
		// end of the link; the same applies to the web link.
		return appStoreUrl + packageName;
	}

	public String getWebStoreUrl(String packageName)
	{
		return webStoreUrl + packageName;
	}
}
