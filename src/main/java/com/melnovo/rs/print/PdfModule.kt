/*
 * Lets Dagger inject InvoicePdfGenerator by returning that existing value under singleton scope.
 */
package com.melnovo.rs.print

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
object PdfModule {

    @Provides
    @Singleton
    fun provideInvoicePdfGenerator(): InvoicePdfGenerator = InvoicePdfGenerator
}
