/*
 * Adds nothing to BFSetting and only gives that model a distinct type.
 */
package com.brivaza.bfsdk.models.appconfig;

public class BFEditNotifications extends BFSetting {
}
