package com.ai.osmos.models.events

/**
 * Enum for different types of video actions
 */
enum class VideoActionType(val actionType: String) {
    /**
     * Each actionType holds the lowercase string form of its constant.
     */
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    PLAY("play"),
    FULLSCREEN("fullscreen"),
    MINIMIZE("minimize"),
    SKIP("skip"),
    START("start"),
    COMPLETE("complete");

    companion object
}
