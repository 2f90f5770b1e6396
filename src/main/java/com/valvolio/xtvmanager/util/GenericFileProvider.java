package com.valvolio.xtvmanager.util;

import androidx.core.content.FileProvider;

/**
 * The app's FileProvider (authority com.valvolio.xtvmanager), which gives cached icons a content URI.
 */
public class GenericFileProvider extends FileProvider {
}
