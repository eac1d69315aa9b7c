// Stand-in for the rd IDE model's bootstrap class: what it linked is hidden, so it is bare.
package com.jetbrains.rd.ide.model

class ModelBootstrap
