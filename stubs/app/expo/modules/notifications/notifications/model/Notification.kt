// Stand-in for Expo's Notification model: what a push turns into before it is shown.
package expo.modules.notifications.notifications.model

class Notification(val identifier: String, val title: String?, val body: String?, val data: Map<String, String>)
