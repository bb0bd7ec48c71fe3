/*
 * Receives the outcome of a track lookup made for one AudioItem on behalf of Audio601171. Track
 * info goes to Audio601171.showTrackInfo together with that item, while the two RemoteInfoTask
 * error codes store the failing URI on the owner.
 */
package zenvilio.wos;

final class Audio601171_TrackFetchCallback implements ResultCallback {

    private final Audio601171 owner;
    private final AudioItem item;

    Audio601171_TrackFetchCallback(Audio601171 audio, AudioItem item){
        this.owner = audio;
        this.item = item;
    }

    /**
     * Only forwards the result, together with the item this callback was made for.
     */
    @Override
    public final void onTrackInfo(ShoutcastInfo info){
        Audio601171.showTrackInfo(this.owner, this.item, info);
    }

    /**
     * Only codes -3 and -1 record the uri in lastFailedUri; all other codes are ignored.
     */
    @Override
    public final void onPathResult(String failedUri, int code){
        switch (code) {
            case RemoteInfoTask.ERROR_NOT_STATUS_PAGE:
            case RemoteInfoTask.ERROR_FETCH:
                // The value lives on the owner, so a later failure overwrites an earlier one.
                this.owner.lastFailedUri = failedUri;
                break;
        }
    }
}
