/*
 * Holds the common fields of a device entry and derives a display label, falling back to a name
 * chosen by type when no label is set.
 */
package com.welroza.yooolife.flexwarm.ble;

import android.graphics.Bitmap;

public abstract class DeviceInfo {

    protected String name;
    protected String label;
    protected Bitmap icon;

    protected int type;
    protected int pairState;
    protected int status;


    public DeviceInfo() {
        name = "";
        label = "";
        icon = null;
        type = 0;
        pairState = 0;
        status = 0;
    }

    public String getLabel() {
        if(label.isEmpty()){
            return getDefaultName();
        }else{
            return label;
        }
    }

    protected void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getDefaultName() {
        // Types 1 and 2 have fixed names, and any other type gives an empty string.
        switch (getType()) {
            case 1:
                return "flexwarm-clothe";
            case 2:
                return "flexwarm-accessory";
        }
        return "";
    }

    public boolean isConnected(){
        // Status 2 means connected and status 0 means disconnected, so any other value counts as
        // neither.
        return this.status == 2;
    }

    public boolean isDisconnected(){
        return this.status == 0;
    }


}
