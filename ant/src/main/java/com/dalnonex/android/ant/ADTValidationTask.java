package com.dalnonex.android.ant;

/**
 * The ADT preferences check an app's build.xml names in its taskdef.
 */
public class ADTValidationTask extends AbstractADTValidationTask
{
}
