#!/bin/bash
# Run by Maven at validate: androidx AARs, which Maven can't resolve, listed flat and unpacked; R made by aapt.
set -e;shopt -s nullglob
T=target/aar C=1.12.1 L=2.9.4
d(){ printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>$1</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>" $(echo ${@:2}|tr : ' ');}
if ! cmp -s $0 $T/ok;then rm -rf $T target/classes;mkdir -p $T
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>y</artifactId><version>1</version><dependencies>$(d aar androidx.{\
compose.ui:ui{,-geometry,-graphics,-text,-unit,-util,-test,-test-junit4}-android:$C,\
compose.runtime:runtime{,-annotation,-retain,-saveable}-android:$C,\
compose.foundation:foundation{,-layout}-android:$C,\
compose.animation:animation{,-core}-android:$C,\
compose.material:material-ripple-android:$C,\
compose.material:material-icons-{core,extended}-android:1.7.8,\
compose.material3:material3-android:1.4.0,\
activity:activity{,-ktx,-compose}:1.13.0,\
lifecycle:lifecycle-{livedata{,-core{,-ktx}},process,service,viewmodel-ktx}:$L,\
lifecycle:lifecycle-{runtime{,-compose,-ktx},viewmodel{,-savedstate}}-android:$L,\
savedstate:savedstate{-ktx,{,-compose}-android}:1.3.2,\
navigationevent:navigationevent{,-compose}-android:1.0.0,\
core:core{,-ktx}:1.18.0,core:core-viewtree:1.0.0,\
annotation:annotation-experimental:1.4.1,arch.core:core-runtime:2.2.0,\
autofill:autofill:1.0.0,customview:customview-poolingcontainer:1.0.0,\
emoji2:emoji2:1.4.0,graphics:graphics-path:1.0.1,interpolator:interpolator:1.0.0,\
print:print:1.0.0,startup:startup-runtime:1.1.1,\
room:room-runtime-android:2.7.0,sqlite:sqlite{,-framework}-android:2.5.0,\
tracing:tracing{,-ktx}:1.2.0,versionedparcelable:versionedparcelable:1.1.1,\
window:window{,-core-android}:1.5.0,work:work-{runtime,testing}:2.11.2,\
test:{core:1.7.0,monitor:1.8.0},\
test.espresso:espresso-{core,idling-resource}:3.7.0}
)$(d jar androidx.{annotation:annotation-jvm:1.9.1,arch.core:core-common:2.2.0,\
collection:collection-{jvm,ktx}:1.5.0,concurrent:concurrent-futures{,-ktx}:1.2.0,\
lifecycle:lifecycle-common-{jvm,java8}:$L,room:room-common-jvm:2.7.0} com.google.guava:listenablefuture:1.0 \
org.jetbrains.kotlinx:kotlinx-serialization-core-jvm:1.7.3 org.hamcrest:hamcrest-library:1.3
)</dependencies></project>" >$T/pom.xml
mvn -q -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=.
for f in $T/*.aar;do unzip -qo $f -d ${f%.aar};done
for j in $T/*.jar $T/*/classes.jar $T/*/libs/*.jar;do unzip -qo $j -d target/classes;done
# aapt1 lacks aapt2's <id/>; Debian's framework-res (API 29) lacks android:lStar
sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g;s/"android:lStar"/"android_lStar" format="float"/' $T/*/res/values/values.xml
cp $0 $T/ok;fi
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(printf -- '-S %s ' $T/*/res) -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.ap_ --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/*/AndroidManifest.xml|paste -sd:)
javac -nowarn -d target/classes $(find target/r -name R.java)
