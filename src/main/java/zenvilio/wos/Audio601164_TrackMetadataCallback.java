/*
 * Takes the tags read for one item, puts them in the Audio601164 screen's track info fields, then
 * shows dialog 2. Title and description come from the item; artist, album and year come from the
 * tags when there are any.
 */
package zenvilio.wos;

final class Audio601164_TrackMetadataCallback
  implements InfoCallback
{
  final Audio601164 activity;
  final AudioItem item;

  Audio601164_TrackMetadataCallback(Audio601164 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo metadata)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.stopBlink();
    this.activity.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings instead of null.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Tags have no Shoutcast details, so the field is emptied rather than left over from an
    // earlier stream.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    // startRefreshSpin comes after the fields are set and refreshTrackInfo has run, just before
    // dialog 2 opens.
    this.activity.startRefreshSpin();
    this.activity.showDialog(2);
  }
}
