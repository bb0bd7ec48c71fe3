/*
 * Shows the Audio601164 track info dialog for an item whose tag data is not available, using the
 * item's own title and description.
 */
package zenvilio.wos;

final class Audio601164_TrackInfoSuccessRunnable
  implements Runnable
{
  final Audio601164 activity;
  final AudioItem item;

  Audio601164_TrackInfoSuccessRunnable(Audio601164 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Opens the same info dialog, but only title and description come from the item. Artist, album,
   * year and Shoutcast text are blanked.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopBlink();
    this.activity.startRefreshSpin();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Runs only once all six fields hold this item's values.
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
