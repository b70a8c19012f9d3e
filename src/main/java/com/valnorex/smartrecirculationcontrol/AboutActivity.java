/*
 * Fills the About screen's three text views once, when it is created: the app's version name from
 * the package manager, the firmware version from the controller held statically by MainActivity,
 * and a description assembled from string resources. The description is chosen by the controller's
 * numeric version. Nothing is updated after onCreate, so a different controller shows only when
 * the screen is opened again.
 */
package com.valnorex.smartrecirculationcontrol;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About Page for app. Displays business related details and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionTextView = findViewById(R.id.versionTextView);
        try
        {
            // Asks the package manager for this app's own package with no extra flags, which is
            // enough to read versionName. The label is the version string resource, a space, then
            // that name.
            PackageInfo packageInfo = getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(
                            getApplicationContext().getPackageName(),
                            0
                    );
            versionTextView.setText(getString(R.string.version) + " " + packageInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            // On a lookup failure only the stack trace is printed, and the version view keeps the
            // layout's text.
            nnfe.printStackTrace();
        }

        TextView firmwareVersionTextView = findViewById(R.id.firmwareVersionTextView);
        // Reads the shared controller directly, so MainActivity.smartRecirculationController must
        // already be set before this screen opens. getDisplayVersion gives the string shown here,
        // while getVersion below gives the number that picks the description.
        firmwareVersionTextView.setText(new StringBuilder(getString(R.string.firmwareVersion)).append(' ').append(MainActivity.smartRecirculationController.getDisplayVersion()).toString());

        TextView aboutTextView = findViewById(R.id.aboutTextView);

        String license;
        // Each numeric version maps to a fixed concatenation of resources, and versions grouped on
        // one case get identical text. For example, 3 and 17 both become the thermostatic details,
        // the no-temperature-log note and the license. A value with no case leaves the about view
        // as the layout set it.
        switch (MainActivity.smartRecirculationController.getVersion()) {
            case 0:
                // Versions 0 and 2 show a single resource with no license suffix, unlike every
                // other listed case.
                aboutTextView.setText(getString(R.string.aboutDefault));
                break;
            case 1:
            case 5:
            case 6:
                 license = getString(R.string.aboutDetailsLicense);
                aboutTextView.setText(new StringBuilder(getString(R.string.aboutDetails)).append(license).toString());
                break;
            case 2:
                aboutTextView.setText(getString(R.string.aboutDetailsEZ));
                break;
            case 3:
            case 17:
                 license = getString(R.string.aboutDetailsLicense);
                aboutTextView.setText(new StringBuilder(getString(R.string.aboutDetailsThermostatic)).append(getString(R.string.aboutDetailsNoTempLog)).append(license).toString());
                break;
            case 4:
            case 7:
            case 15:
                license = getString(R.string.aboutDetailsLicense);
                aboutTextView.setText(new StringBuilder(getString(R.string.aboutDetails)).append(getString(R.string.aboutDetailsLog)).append(license).toString());
                break;
            case 8:
            case 9:
            case 20:
                license = getString(R.string.aboutDetailsLicense);
                aboutTextView.setText(new StringBuilder(getString(R.string.aboutDetailsCountdown)).append(getString(R.string.aboutDetailsNoTempLog)).append(license).toString());
                break;
            case 10:
            case 16:
                // From here on the license string is fetched inline rather than through the
                // license variable; the text produced is the same.
                aboutTextView.setText(new StringBuilder(getString(R.string.aboutDetailsThermostaticTank)).append(getString(R.string.aboutDetailsTankLog)).append(getString(R.string.aboutDetailsLicense)).toString());
                break;
            case 11:
                aboutTextView.setText(new StringBuilder(getString(R.string.aboutDetailsAbsolute)).append(getString(R.string.aboutDetailsLicense)).toString());
                break;
            case 12:
            case 21:
                aboutTextView.setText(new StringBuilder(getString(R.string.aboutDetailsCommercialAbsolute)).append(getString(R.string.aboutDetailsCommercialAbsoluteLog)).append(getString(R.string.aboutDetailsLicense)).toString());
                break;
            case 13:
            case 18:
                aboutTextView.setText(new StringBuilder(getString(R.string.aboutDetailsAquastat)).append(getString(R.string.aboutDetailsCommercialAbsoluteLog)).append(getString(R.string.aboutDetailsLicense)).toString());
                break;
            case 14:
            case 19:
                aboutTextView.setText(new StringBuilder(getString(R.string.aboutDetailsAquastatLEED)).append(getString(R.string.aboutDetailsCommercialAbsoluteLog)).append(getString(R.string.aboutDetailsLicense)).toString());
                break;
        }
    }

}
