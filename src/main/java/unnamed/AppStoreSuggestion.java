/*
 * Holds one app-store result for the suggestion list. Most metadata is fixed by the constructor,
 * but the description can be changed later. The download state and the attached DownloadItem3 are
 * set by callers through the setters. The source picks the starting state: READ and
 * READ_ON_SEARCHVIEW begin at READ, and APP and APP_ON_SEARCHVIEW begin at NOT_START.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import android.graphics.Bitmap;

public class AppStoreSuggestion extends Suggestion {

	public static enum SourceType {
		APP,
		READ,
		APP_ON_SEARCHVIEW,
		READ_ON_SEARCHVIEW
	}
	
	public enum DownloadState {
		INVALID,
		READ,
		NOT_START,
		DOWNLOADING,
		DOWNLOADED,
		INSTALLED;
	}
	
	private final String title;
	private final String iconUrl;
	private final String packageName;
	private String description;
	/**
	 * Keeps the constructor's description unchanged; setDescription replaces only the description
	 * field.
	 */
	private final String originalDescription;
	private final String url;
	private final String downloadUrl;
	private final Bitmap icon;
	private final int priority;
	private final SourceType source;
	/**
	 * INVALID is only the field default, because the constructor always overwrites it.
	 */
	private DownloadState state = DownloadState.INVALID;
	private DownloadItem3 attachment;

	public AppStoreSuggestion(String title, String url, String iconUrl, String desc, String packageName,
							  String downloadUrl, Bitmap icon, int priority, SourceType source) {
		super(false);
		this.title = title;
		this.url = url;
		this.iconUrl = iconUrl;
		this.description = desc;
		this.originalDescription = desc;
		this.packageName = packageName;
		this.downloadUrl = downloadUrl;
		this.icon = icon;
		this.priority = priority;
		this.source = source;
		if (source != SourceType.READ && source != SourceType.READ_ON_SEARCHVIEW) {
			state = DownloadState.NOT_START;
		} else {
			state = DownloadState.READ;
		}
	}

	@Override
	public Suggestion.Type getType() {
		return Suggestion.Type.DRARINO_APPSTORE;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean isDeletable() {
		return false;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	@Override
	public String getUrl() {
		return description;
	}

	public String getOriginalDescription() {
		return originalDescription;
	}

	public String getPackageName() {
		return packageName;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}
	
	public void setState(DownloadState state) {
		this.state = state;
	}

	public DownloadState getState() {
		return state;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
	
	public Bitmap getIcon() {
		return icon;
	}

	/**
	 * Ranking uses the priority passed to the constructor, unchanged.
	 */
	@Override
	public int getScoreValue() {
		return priority;
	}

	/**
	 * Fill text comes from the url argument, not from the description.
	 */
	@Override
	public String getFillText() {
		return url;
	}

	public SourceType getSource() {
		return source;
	}

	/**
	 * Stores the given item as is; nothing in this class reads it apart from getAttachment.
	 */
	public void setAttachment(DownloadItem3 attachment) {
		this.attachment = attachment;
	}
	
	public DownloadItem3 getAttachment() {
		return attachment;
	}
}
