/*
 * Empty marker type for task parameters; any object can implement it.
 */
package com.britedex.widget.task

interface ITaskParam {
}
