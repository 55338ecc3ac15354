/*
 * Holds one track's identity (uri), display text and source kind, and carries it between
 * components as a Parcelable. The kind decides whether AudioService opens the track from assets,
 * from the download cache, or by its uri.
 */
package com.pelvemex.JWPodEN;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode or track of a playlist. Screens keep it in their instance state and in intents.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where an item's audio comes from.
	 */
	public enum Kind {
		REMOTE, LIVE, ASSET, LOCAL;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * A shared placeholder with a null uri, so isSameItem returns false for it against anything,
	 * itself included.
	 */
	private static final AudioItem NONE = new AudioItem(null, null, null, Kind.REMOTE);

	public String uri;
	public String title;
	public String description;
	/** Publication date as the feed gives it (RFC 822). */
	public String pubDate;
	/** Length in seconds; 0 or less when unknown. */
	public int duration;
	public String artist;
	public String album;
	public Kind streamInfo;

	public AudioItem(String uri, String title, String description, Kind kind) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamInfo = kind;
	}

	/** Played over the network (a remote file or a live stream). */
	public boolean isRemote() {
		// LIVE counts as remote, so AudioService also looks a live stream up in the download cache
		// before streaming it.
		return streamInfo == Kind.REMOTE || streamInfo == Kind.LIVE;
	}

	public boolean isLocal() {
		return streamInfo == Kind.LOCAL;
	}

	public boolean isAsset() {
		return streamInfo == Kind.ASSET;
	}

	/** Same track: equal uri. The none() item matches nothing. */
	public boolean isSameItem(AudioItem other) {
		// Identity is the uri alone; titles and other fields may differ.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static AudioItem none() {
		return NONE;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null on either side gives false.
		return a != null && a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A Parcel is read back by position, so this write order must match createFromParcel
		// exactly.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(pubDate);
		out.writeInt(duration);
		out.writeString(artist);
		out.writeString(album);
		// The kind travels as its constant name and is rebuilt with Kind.valueOf, so both sides
		// must share the same constant names.
		out.writeString(streamInfo.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The constructor consumes uri, title and description in argument order, matching the
			// first three writes. The kind is filled in last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.pubDate = in.readString();
			item.duration = in.readInt();
			item.artist = in.readString();
			item.album = in.readString();
			item.streamInfo = Kind.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
