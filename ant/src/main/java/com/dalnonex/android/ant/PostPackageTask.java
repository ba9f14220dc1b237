package com.dalnonex.android.ant;

/**
 * The post-package task an app's build.xml names in its taskdef: restores the files backed up
 * during the build.
 */
public class PostPackageTask extends AbstractPostPackageTask
{
}
