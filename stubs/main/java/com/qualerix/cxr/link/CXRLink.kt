// Stand-in for the glasses link SDK's CXRLink (the SDK can't be had). The link client that the SDK
// names CXRLink is the one the project carries as ExternalAppClient (its log tag is "CXRLink"), so
// the SDK's name stands for that class rather than for a second client.
package com.qualerix.cxr.link

typealias CXRLink = com.qualerix.sprite.aiapp.externalapp.example.ExternalAppClient
