/*
 * Declares an empty subclass that inherits all behavior from CrashProtectService.
 */
package com.garvitor.mul.service

import app.game.process.CrashProtectService

internal class UnityGameService4 : CrashProtectService()
