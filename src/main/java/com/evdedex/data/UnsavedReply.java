package com.evdedex.data;

import android.graphics.Bitmap;
import android.location.Location;

import com.parse.ParseFile;
import com.parse.ParseUser;

/**
 * A not-yet saved reply
 */
public class UnsavedReply extends OmnioPost {
    /**
     * A reply held locally until it is saved. reply_saved only goes from false to true, through
     * setSaved.
     */
    String origPost_objectId; // objectId of original post
    boolean reply_saved = false; // Set with setSaved
    Bitmap bitmap; // bitmap for photo reply
    Location location; // Location for reply
    ParseFile file; // ParseFile for photo reply

    /**
     * A null comment is stored as "", so comment is never null after this constructor. The user is
     * wrapped in OmnioUser, which tolerates unfetched fields.
     */
    public UnsavedReply(String comment, Location location, ParseUser user, Bitmap bitmap, String origPost_id){

        // Set location
        this.location = location;

        // Set user
        this.user = new OmnioUser(user);

        // Set comment
        if(comment != null){
            this.comment = comment;
        } else {
            this.comment = "";
        }

        // Set image
        this.bitmap = bitmap;

        // Set origPost
        origPost_objectId = origPost_id;

    }

    // Sets reply_saved to true
    public void setSaved(){
        reply_saved = true;
    }

    // Sets ParseFile for photo reply
    public void setParseFile(ParseFile file){
        this.file = file;
    }

    public Location getLocation(){
        return location;
    }

    public boolean getSavedStatus(){
        return reply_saved;
    }

    public String getOrigPost_objectId(){
        return origPost_objectId;
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    public ParseFile getParseFile(){
        return file;
    }
}
