package ui

/** The app's base activity: the activity type that can host the app's dialogs. */
open class DialogOwner : f.o_2()
