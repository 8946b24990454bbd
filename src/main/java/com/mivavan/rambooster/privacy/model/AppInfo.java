/*
 * Holds one installed package's label, package name, APK size and modification time, version,
 * flags, privacy index values and trust value, and carries them between components as a
 * Parcelable. Instances come from two factories. The ApplicationInfo factory fills the basic
 * fields from the label and from the APK file at sourceDir. The package-name factory fetches
 * PackageInfo, builds on the first factory, adds version data and then hands the result to
 * PrivacyUtil for the indexes. calculatePrivacyIndexes and loadAppInfo refill an existing
 * instance, fetching package data only while it is still null. Equality and hashing use the
 * package name alone.
 */
package com.mivavan.rambooster.privacy.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.privacy.util.PrivacyUtil;

import java.io.File;

/**
 * A Model class present an installed App with information of App
 * size, install time, Icon ect.
 * 
 */
public class AppInfo implements CONST, Parcelable {
  
  public long id;
  
  public ApplicationInfo appInfo;
  
  public String label;
  
  public String pkg = ""; // store package name of this app.
  
  public long size;
  
  public long createdDate; // time for modify application file.
  
  public int versionCode;

  public String versionName;
  
  public int apkCount = 0;
  
  public int permIndex;
  
  public int adIndex1;
  
  public int adIndex2;
  
  public int apiIndex;
  
  public int dangerousLevel;
  
  /**
   * Cached PackageInfo, null until the package-name factory or calculatePrivacyIndexes fetches it;
   * it is not written to the parcel.
   */
  public PackageInfo pkgInfo = null;
  
  public Drawable cachedIcon;
  
  public boolean isIconLoaded = false;
  
  /**
   * Copy of ApplicationInfo.flags, taken whenever the basic fields are loaded.
   */
  public int flag;
  
  public int riskscore = 0;
  
  /**
   * 1 makes isTrustApp return true; 0, the default, and every other value do not.
   */
  public int trust=0;

  /**
   * Version and privacy fields keep their defaults here. File.length and lastModified return 0 for
   * a sourceDir that cannot be read, so size and date become 0 rather than an error.
   */
  public static AppInfo createAppInfo(PackageManager pm, ApplicationInfo target) {
    AppInfo info = new AppInfo();
    info.appInfo = target;
    info.pkg = target.packageName;
    info.label = target.loadLabel(pm).toString();
    info.flag = target.flags;
    String source = target.sourceDir;
    info.createdDate = new File(source).lastModified();
    info.size = new File(source).length();
    return info;
  }

  /**
   * Any failure returns null, such as NameNotFoundException for an unknown package, so callers
   * must check the result. GET_UNINSTALLED_PACKAGES also admits packages that were removed but
   * kept their data.
   */
  public static AppInfo createAppInfo(PackageManager pm, String packageName, PrivacyUtil pu) {
    try {
      PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
          | PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);

      AppInfo info = AppInfo.createAppInfo(pm, pkgInfo.applicationInfo);
      info.versionCode = pkgInfo.versionCode;
      info.versionName = pkgInfo.versionName;
      info.pkgInfo = pkgInfo;
      // PrivacyUtil receives the AppInfo only after its basic and version fields are set.
      pu.scanPrivacyIndexes(info, pkgInfo);
      return info;
    } catch (Throwable e) {
      return null;
    }

  }

  public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {

    @Override
    public AppInfo createFromParcel(Parcel in) {
      AppInfo app = new AppInfo();
      app.readFromParcel(in);
      return app;
    }

    @Override
    public AppInfo[] newArray(int size) {
      return new AppInfo[size];
    }
  };
  
  /**
   * Reads in exactly the order writeToParcel writes, so the two methods must change together or
   * every later field reads the wrong bytes. Fields that are not written, such as pkgInfo and
   * cachedIcon, keep their initial values.
   */
  private void readFromParcel(Parcel in) {
    id = in.readLong();
    appInfo=in.readParcelable(ApplicationInfo.class.getClassLoader());
    label = in.readString();
    pkg = in.readString();
    size = in.readLong();
    apkCount = in.readInt();
    createdDate = in.readLong();
    versionCode = in.readInt();
    versionName = in.readString();
    permIndex = in.readInt();
    adIndex1 = in.readInt();
    adIndex2 = in.readInt();
    apiIndex = in.readInt();
    flag = in.readInt();
    riskscore = in.readInt();
    dangerousLevel = in.readInt();
  }

  /**
   * A PackageInfo fetched here is cached in pkgInfo, so a later call skips the lookup. A failed
   * lookup is swallowed and the scan does not run.
   */
  public void calculatePrivacyIndexes(PackageManager pm, PrivacyUtil pu) {

    try {
      if (pkgInfo == null) {
        pkgInfo = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
            | PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
      }
      pu.scanPrivacyIndexes(this, pkgInfo);
    } catch (Throwable e) {
    }

  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    // Equality depends only on the package name; pkg must be non-null here. hashCode follows it.
    if (o instanceof AppInfo) {
      AppInfo oApp = (AppInfo) o;
      return oApp.pkg.equals(this.pkg);
    }
    // Any non-AppInfo object cannot be this instance, so the identity check of Object.equals gives
    // false.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return pkg == null ? 0 : pkg.hashCode();
  }
  
  
  public  boolean isTrustApp(){
    return trust==1;	  
  }

  /**
   * Throws NameNotFoundException only when appInfo must be fetched and the package is unknown.
   * Afterwards pkg is reset from appInfo, and label, flags, date and size are refreshed the same
   * way as in the first factory.
   */
  public void loadAppInfo(PackageManager pm) throws PackageManager.NameNotFoundException {
    if (appInfo == null) {
      PackageInfo pkgInfo = pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA
          | PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
      appInfo = pkgInfo.applicationInfo;
    }
    this.pkg = appInfo.packageName;
    this.label = appInfo.loadLabel(pm).toString();
    this.flag = appInfo.flags;
    String source = appInfo.sourceDir;
    this.createdDate = new File(source).lastModified();
    this.size = new File(source).length();
  }

  /**
   * The order of these writes sets the parcel layout that readFromParcel reads back.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeParcelable(appInfo, flags);
    dest.writeString(label);
    dest.writeString(pkg);
    dest.writeLong(size);
    dest.writeInt(apkCount);
    dest.writeLong(createdDate);
    dest.writeInt(versionCode);
    dest.writeString(versionName);
    dest.writeInt(permIndex);
    dest.writeInt(adIndex1);
    dest.writeInt(adIndex2);
    dest.writeInt(apiIndex);
    dest.writeInt(flag);
    dest.writeInt(riskscore);
    dest.writeInt(dangerousLevel);
  }

}
