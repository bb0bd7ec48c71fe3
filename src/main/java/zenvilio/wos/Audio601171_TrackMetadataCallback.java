/*
 * Fills the owner's track fields from metadata loaded for one AudioItem and then shows dialog 2.
 * The title and description always come from the item. Artist, album and year come from the
 * TrackInfo when one is given.
 */
package zenvilio.wos;

final class Audio601171_TrackMetadataCallback implements InfoCallback {

    private final Audio601171 owner;
    private final AudioItem item;

    Audio601171_TrackMetadataCallback(Audio601171 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio601171.clearTrackInfo(this.owner);
        this.owner.trackTitle = this.item.title;
        // Without info, artist, album and year are set to empty strings so values from an earlier
        // track do not remain.
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // No path here supplies shoutcast text, so it is emptied whether or not info arrived.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // All fields are assigned before the field reset and view preparation, which run on the
        // new values.
        Audio601171.resetTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        Audio601171.prepareTrackInfoViews(this.owner);
        this.owner.showDialog(2);
    }
}
