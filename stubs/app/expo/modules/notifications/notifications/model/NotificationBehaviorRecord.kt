// Stand-in for Expo's NotificationBehaviorRecord: how JavaScript asked a notification to behave.
package expo.modules.notifications.notifications.model

class NotificationBehaviorRecord
