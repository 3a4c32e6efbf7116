package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The package list React Native's Gradle plugin generates from the autolinked npm libraries. No
 * autolinked library with native code exists here, so it holds only the core package.
 */
public class PackageList {
  public PackageList(Application application) {
  }

  public ArrayList<ReactPackage> getPackages() {
    // A fresh mutable list on every call, so callers can append the app's own packages to it.
    return new ArrayList<>(Collections.<ReactPackage>singletonList(new MainReactPackage()));
  }
}
