package com.google.firebase

/**
 * Stand-in for the Firebase SDK's entry object (Firebase is not served by the registries here).
 * Its services are the small in-memory stand-ins beside this file.
 */
object Firebase
