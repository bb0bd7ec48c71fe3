/*
 * Carries a track between components through a Parcel, so writeToParcel and CREATOR must keep the
 * same field order. Two items are the same track when the stream type and URI match; title and
 * description play no part. none() returns one shared instance with an empty URI, which is never
 * playable.
 */
package zenvilio.wos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/**
	 * How the track is reached. The name is the track type given in the resource arrays
	 * (Audio*_track_types), in any case.
	 */
	public enum StreamType
	{
		ASSET, FILE, REMOTE, LIVE;

		public boolean isLive()
		{
			return this == LIVE;
		}

		static StreamType fromName( String name )
		{
			for (StreamType type : values())
				if (type.name().equalsIgnoreCase( name ))
					return type;
			// An unknown name falls back to ASSET instead of throwing. A null name does too,
			// because equalsIgnoreCase(null) is false.
			return ASSET;
		}
	}

	private static final AudioItem NONE = new AudioItem( "", "", "", StreamType.ASSET );

	public String uri;
	public String title;
	public String description;
	public String detail1;
	public String detail2;
	public String detail3;
	public StreamType streamType;

	public AudioItem( String uri, String title, String description, StreamType streamType )
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	public static AudioItem none()
	{
		return NONE;
	}

	/** True when both are null, or both stand for the same track. */
	public static boolean sameItem( AudioItem a, AudioItem b )
	{
		return a == null ? b == null : a.matches( b );
	}

	public boolean matches( AudioItem other )
	{
		// equals is called on this item's uri, so that uri must not be null, while the other
		// item's uri may be null.
		return other != null && streamType == other.streamType && uri.equals( other.uri );
	}

	public boolean isPlayable()
	{
		return uri != null && uri.length() > 0;
	}

	public boolean isRemote()
	{
		return streamType == StreamType.REMOTE || streamType == StreamType.LIVE;
	}

	public boolean isLocalAsset()
	{
		return streamType == StreamType.ASSET;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags )
	{
		out.writeString( uri );
		out.writeString( title );
		out.writeString( description );
		out.writeString( detail1 );
		out.writeString( detail2 );
		out.writeString( detail3 );
		out.writeString( streamType.name() );
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel( Parcel in )
		{
			// streamType is passed as null and set after the details, so the reads happen in the
			// same order as the writes. valueOf throws on a name that is not one of the constants.
			AudioItem item = new AudioItem( in.readString(), in.readString(), in.readString(), null );
			item.detail1 = in.readString();
			item.detail2 = in.readString();
			item.detail3 = in.readString();
			item.streamType = StreamType.valueOf( in.readString() );
			return item;
		}

		@Override
		public AudioItem[] newArray( int size )
		{
			return new AudioItem[ size ];
		}
	};
}
