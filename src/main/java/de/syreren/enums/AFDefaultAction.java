/*
 * Enumerates the action names the program can refer to, covering navigation and history, user
 * settings, forms, push registration, tracking, audio, location and data sources. Only constant
 * names are defined, with no fields or methods, so ordinals follow declaration order and inserting
 * a constant shifts every later ordinal.
 */
package de.syreren.enums;

public enum AFDefaultAction {
    addCalendar, addUserSetting, backInHistory, call, clearCache, deleteUserSetting, facebook, loadMore, mailTo, noAction,
    openBrowser, reloadNode, replaceAllNodes, replaceNode, removeFromUserSetting, registerPush, renewPushRegistration, route,
    sendData, setCustomRootUrl, setValueToUserSetting, showMessage, showNode, submitForm, twitter, sendFormMail, login,
    loginFromWebView, trackEvent, playNotificationSound, clearCustomRootUrl, pageViewNavigate, fireEvent, share,
    enableTracking, disableTracking, rating, askUser, setFormValue, clearFormValue, incrementUserSetting, decrementUserSetting,
    sendUserSettings, showNodeWithPosition, filterChildren, switchState, request, invalidateCache, startLocationTracking, stopLocationTracking,
    switchTab, validateForm, playAudio, stopAudio, layerAction, setTablePollingState, resetForm, showLayout, addDataSource, removeDataSource,
    pauseDataSource, calibrateAccelerometer, checkForInactivity;
}
