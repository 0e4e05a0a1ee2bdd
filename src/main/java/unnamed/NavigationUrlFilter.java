/*
 * Hidden, non-draggable favorite tile created by id, together with a static check of URLs against
 * a fixed list.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class NavigationUrlFilter extends SingleFavoriteItem {
	private NavigationUrlFilter(final int id) {
		super(id);
	}

	/**
	 * A null or empty URL fails; otherwise only an exact string match against the list succeeds,
	 * so a URL without the trailing slash does not match.
	 */
	static boolean isNavigationUrl(String url) {
		if (TextUtils.isEmpty(url))
			return false;

		return NAV_URL_LIST.contains(url);
	}

	static NavigationUrlFilter getUrlById(int id) {
		return new NavigationUrlFilter(id);
	}

	@Override
	boolean isVisible() {
		return false;
	}

	private static final String[] NAV_URLS = new String[] {"http://nav.example/"};

	private static final List<String> NAV_URL_LIST = Arrays.asList(NAV_URLS);

	@Override
	public boolean isDraggable() {
		return false;
	}

	@Override
	public boolean isCurrentFolder() {
		return false;
	}
}
