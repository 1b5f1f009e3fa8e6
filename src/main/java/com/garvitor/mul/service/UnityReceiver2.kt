/*
 * Declares an empty subclass that inherits all behavior from ForceStopReceiver.
 */
package com.garvitor.mul.service

import app.game.process.ForceStopReceiver

internal class UnityReceiver2 : ForceStopReceiver()
