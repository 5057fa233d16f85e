/*
 * Wraps a list of BFPlaylist items on top of BaseResponse and hands the same list reference back
 * from the getter.
 */
package com.brivaza.bfsdk.clientapi.response;

import com.brivaza.bfsdk.models.api.BFPlaylist;

import java.util.List;

public class PlaylistResponse extends BaseResponse {

    /**
     * Stays null until setPlaylists is called.
     */
    private List<BFPlaylist> playlists;

    public List<BFPlaylist> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(List<BFPlaylist> playlists) {
        this.playlists = playlists;
    }
}
