// Stand-in for the controller link's Joycon types (com.mumumusuc.joycon), which no registry serves.
package com.mumumusuc.joycon

object Joycon {
    enum class NsButton { A, B, X, Y, L, R, ZL, ZR, LSL, LSR, RSL, RSR, UP, DOWN, LEFT, RIGHT, MINUS, PLUS, HOME, CAP, LS, RS }
}
