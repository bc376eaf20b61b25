/*
 * Plain holder for one list row, filled and read through its setters and getters. colorid and the
 * checked flag carry display and selection state beside the contact data.
 */
package com.garrilor.addressbook.utils;

/**
 * One row of the contact list: one phone number of a contact. A new row starts checked.
 */
public class AddressBookShow {

    private int addressId;
    private String addressName;
    private String addressPhoneNum;
    //列表图标的颜色编号(1～10)
    private int colorid;
    private boolean addressIsChecked = true;

    /**
     * The id is stored, but this class offers no getter for it.
     */
    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public String getAddressPhoneNum() {
        return addressPhoneNum;
    }

    public void setAddressPhoneNum(String addressPhoneNum) {
        this.addressPhoneNum = addressPhoneNum;
    }

    public int getColorid() {
        return colorid;
    }

    public void setColorid(int colorid) {
        this.colorid = colorid;
    }

    public boolean isAddressIsChecked() {
        return addressIsChecked;
    }

    /**
     * Toggling this flag is what lets a row keep its checked state when its view is rebound.
     */
    public void setAddressIsChecked(boolean addressIsChecked) {
        this.addressIsChecked = addressIsChecked;
    }
}
