/*
 * Receives the client record produced when a login completes.
 */
package com.fenvotia.ui.login;

import com.fenvotia.db.beans.VstCliente;

// retorno del login
interface MyLoginCallback {

    void callbackLogin(VstCliente obCliente);
}
