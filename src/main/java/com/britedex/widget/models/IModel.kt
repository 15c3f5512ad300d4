/*
 * Marker base for persisted models, generic only in primary-key type.
 */
package com.britedex.widget.models

import io.objectbox.annotation.BaseEntity

import java.io.Serializable

@BaseEntity
interface IModel<CL_PK>: Serializable
