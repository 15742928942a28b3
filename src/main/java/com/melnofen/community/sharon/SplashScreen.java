/*
 * Supplies the app's startup hooks to SplashScreenBase. onCreate counts launches toward the share
 * popup until it has been shown, and setup resets the database on upgrade. checkNeedsLogin
 * refreshes stale organization info and decides whether login is required, and the goTo methods
 * start the matching screen.
 */
package com.melnofen.community.sharon;

import android.content.Intent;
import android.os.Bundle;

import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.SplashScreenBase;
import net.parentlink.common.model.Data;
import net.parentlink.common.util.VolleyFuture;

public class SplashScreen extends SplashScreenBase {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Counting stops once SharePopupShown is set; the first counted launch stores 1.
    if (!SettingsManager.getBoolean(Setting.SharePopupShown, false)) {
      int newCount = SettingsManager.getInteger(Setting.SharePopupLaunchCount, 0) + 1;
      PLLog.debug("** Share Popup Launch Count: " + newCount);
      SettingsManager.setInteger(Setting.SharePopupLaunchCount, newCount);
    }

  }

  @Override
  protected void setup() {
    Data.resetDatabaseOnUpgrade();
  }

  @Override
  protected Boolean checkNeedsLogin() {
    // The refresh needs both a valid virtual host and network access; otherwise the stored info is
    // used as is.
    if (PLUtil.validateString(PLUtil.getVirtualHost()) && PLUtil.isNetworkOn()) {
      if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOL_INFO)) {
        // Refresh the organization's anonymous info when it is stale
        Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet(new VolleyFuture<>()).getOrNull());
      }
    }
    // Login is required when it is forced or public info is disabled, using whatever organization
    // info is stored after the refresh attempt.
    return PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled();
  }

  @Override
  protected void goToLogin () {
    final Intent intent = new Intent(this, Login.class);
    intent.putExtra("hideBack", true);
    startActivity(intent);
  }

  @Override
  protected void goToHomeScreen () {
    final Intent intent = new Intent(this, HomeScreen.class);
    startActivity(intent);
  }

  @Override
  protected void goToChooseDistrict () {
    Intent intent = new Intent(this, ChooseDistrict.class);
    startActivity(intent);
  }
}
