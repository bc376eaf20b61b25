/*
 * Shows the contact-list fragment in the container only while READ_CONTACTS is held. onCreate adds
 * the fragment at once when the permission is already granted, or else requests it. The permission
 * callback adds the fragment when the first result is a grant. A denial, an empty result or
 * another request code leaves the container empty.
 */
package com.garrilor.addressbook;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The launcher: holds the print floating button and shows the contact list once READ_CONTACTS is
 * granted.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity gets its fragment back from the framework.
        if (savedInstanceState != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            showAddressBook();
        } else {
            // The answer arrives in onRequestPermissionsResult under this same request code, which
            // that method compares against.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, AddressBookPrint.MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when a request is interrupted, so the length check keeps index
        // 0 from throwing.
        if (requestCode == AddressBookPrint.MY_PERMISSIONS_REQUEST_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showAddressBook();
        }
    }

    private void showAddressBook() {
        // The fragment is added, not replaced, so the early return on restored state is what keeps
        // a second copy from stacking in the container.
        getSupportFragmentManager().beginTransaction().add(R.id.container, new AddressBookPrint(this)).commit();
    }
}
