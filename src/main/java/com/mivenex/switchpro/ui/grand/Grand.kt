/*
 * One recorded step: action code, delay, key name and stick coordinates.
 */
package com.mivenex.switchpro.ui.grand

class Grand(var action:Int){
    var time = 0
    var key = ""
    var movex = 0
    var movey = 0
}
