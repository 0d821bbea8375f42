// Stand-in for the screen-adaptation library's marker (me.jessyan.autosize), which no registry serves:
// an activity that implements it keeps the system's own density.
package me.jessyan.autosize.internal

interface CancelAdapt
