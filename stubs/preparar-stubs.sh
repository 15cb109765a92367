#!/bin/bash
# Sustitutos para pruebas y ejecuciones locales, no forman parte del programa:
# - un token SoftHSM2 en lugar de los tokens USB (iKey 2032, eToken Pro, Security Data),
# - una base NSS sin clave en lugar del almacen de certificados del usuario,
# ambos con la misma identidad de prueba, que tambien queda como archivo PKCS#12.
# Uso: preparar-stubs.sh <carpeta>; no hace nada si la carpeta ya esta preparada.
set -e
DIR=$(realpath -m "$1")
[ -f "$DIR/listo" ] && exit 0
rm -rf "$DIR" && mkdir -p "$DIR/tokens" "$DIR/home/.pki/nssdb"

keytool -genkeypair -alias firmante -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=Ana Torres, GIVENNAME=Ana, SURNAME=Torres, SERIALNUMBER=1712345678, T=Analista, O=Ministerio de Ejemplo, C=EC" \
    -storetype PKCS12 -keystore "$DIR/identidad.p12" -storepass clave123

printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
softhsm2-util --init-token --free --label firmadigital --pin 1234 --so-pin 12345678
printf 'name = SoftHSM2\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n' > "$DIR/pkcs11.cfg"
keytool -importkeystore -noprompt -srckeystore "$DIR/identidad.p12" -srcstoretype PKCS12 -srcstorepass clave123 \
    -destkeystore NONE -deststoretype PKCS11 -deststorepass 1234 \
    -providerclass sun.security.pkcs11.SunPKCS11 -providerarg "$DIR/pkcs11.cfg"

certutil -N --empty-password -d "sql:$DIR/home/.pki/nssdb"
pk12util -i "$DIR/identidad.p12" -d "sql:$DIR/home/.pki/nssdb" -W clave123
touch "$DIR/listo"
