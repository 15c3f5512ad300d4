/*
 * Search criteria are models themselves, carrying at least a nullable id.
 */
package com.britedex.widget.models

interface ISearch<CL_PK>: IModel<CL_PK> {

  var id: CL_PK?

}
