// Stand-in for the IDE host's presentation factory: the popups here show an action's text as it is.
package com.intellij.openapi.actionSystem.impl

class PresentationFactory
