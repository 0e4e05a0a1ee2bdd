<?xml version="1.0" encoding="UTF-8"?>
<project xmlns="http://maven.apache.org/POM/4.0.0"
         xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
         xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd">
  <modelVersion>4.0.0</modelVersion>

  <groupId>com.drarino</groupId>
  <artifactId>browser</artifactId>
  <version>1.0-SNAPSHOT</version>
  <packaging>jar</packaging>

  <properties>
    <project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>
    <maven.compiler.release>17</maven.compiler.release>

    <android.all.version>15-robolectric-14663667-2</android.all.version>
    <robolectric.version>4.18.1</robolectric.version>
    <support.version>28.0.0</support.version>

    <android.package>com.drarino.browser</android.package>
    <android.extra.packages>com.opera.android:com.tencent.mtt:com.bc.loader:com.obvadex:com.mob.adsdk:com.pw:com.evrovan.feedads</android.extra.packages>
    <aapt.executable>/usr/bin/aapt</aapt.executable>
    <android.framework.res>/usr/share/android-framework-res/framework-res.apk</android.framework.res>
    <android.manifest>${project.basedir}/src/main/AndroidManifest.xml</android.manifest>
    <android.res.dir>${project.basedir}/src/main/res</android.res.dir>
    <android.assets.dir>${project.basedir}/src/main/assets</android.assets.dir>
    <android.r.dir>${project.build.directory}/generated-sources/r</android.r.dir>
    <android.resource.apk>${project.build.directory}/generated-resources/resources.ap_</android.resource.apk>
    <aar.dir>${project.build.directory}/aar</aar.dir>
  </properties>

  <dependencyManagement>
    <dependencies>
      <dependency>
        <groupId>org.robolectric</groupId>
        <artifactId>nativeruntime-dist-compat</artifactId>
        <version>1.0.19</version>
      </dependency>
    </dependencies>
  </dependencyManagement>

  <dependencies>
    <!-- Apache HttpClient 4 (with httpcore) for the org.apache.http classes that android-all lacks.
         android-all holds 15 of them too (params.HttpParams, HttpConnectionParams,
         CoreConnectionPNames, conn.scheme.SocketFactory, LayeredSocketFactory, HostNameResolver,
         conn.ConnectTimeoutException, conn.ssl.*). javac takes these from here (listed first);
         under Robolectric the sandbox takes android-all's copies, which the client's plain HTTP
         path works with (checked: DefaultHttpClient GET against a loopback server). -->
    <dependency>
      <groupId>org.apache.httpcomponents</groupId>
      <artifactId>httpclient</artifactId>
      <version>4.5.14</version>
    </dependency>
    <dependency>
      <!-- android-async-http, the loopj client that the code names AsyncHttpClient,
           TextResponseHandler, ...; 1.4.8 is the last on org.apache.http -->
      <groupId>com.loopj.android</groupId>
      <artifactId>android-async-http</artifactId>
      <version>1.4.8</version>
    </dependency>

    <!-- Android framework API (also the jar Robolectric runs for sdk=35) -->
    <dependency>
      <groupId>org.robolectric</groupId>
      <artifactId>android-all</artifactId>
      <version>${android.all.version}</version>
      <scope>provided</scope>
    </dependency>

    <!-- Old support library: AAR only. Their classes.jar are unzipped into target/classes below. -->
    <dependency>
      <groupId>com.android.support</groupId>
      <artifactId>support-v4</artifactId>
      <version>${support.version}</version>
      <type>aar</type>
    </dependency>
    <dependency>
      <groupId>com.android.support</groupId>
      <artifactId>recyclerview-v7</artifactId>
      <version>${support.version}</version>
      <type>aar</type>
    </dependency>
    <dependency>
      <groupId>com.android.support</groupId>
      <artifactId>design</artifactId>
      <version>${support.version}</version>
      <type>aar</type>
    </dependency>
    <dependency>
      <groupId>com.android.support</groupId>
      <artifactId>multidex</artifactId>
      <version>1.0.3</version>
      <type>aar</type>
    </dependency>

    <dependency>
      <groupId>com.google.code.gson</groupId>
      <artifactId>gson</artifactId>
      <version>2.10.1</version>
    </dependency>
    <dependency>
      <groupId>com.github.bumptech.glide</groupId>
      <artifactId>glide</artifactId>
      <version>3.7.0</version>
    </dependency>
    <!-- uikit: spring animation of RoundedToggleSwitch -->
    <dependency>
      <groupId>com.facebook.rebound</groupId>
      <artifactId>rebound</artifactId>
      <version>0.3.8</version>
    </dependency>
    <!-- uikit: UrlUtils.isWebUrl validates with UrlValidator -->
    <dependency>
      <groupId>commons-validator</groupId>
      <artifactId>commons-validator</artifactId>
      <version>1.7</version>
    </dependency>

    <!-- Outside libraries that the code imports by their own names -->
    <dependency>
      <groupId>com.nineoldandroids</groupId>
      <artifactId>library</artifactId>
      <version>2.4.0</version>
    </dependency>
    <dependency>
      <groupId>com.alibaba</groupId>
      <artifactId>fastjson</artifactId>
      <version>1.2.83</version>
    </dependency>
    <dependency>
      <groupId>org.jetbrains.kotlin</groupId>
      <artifactId>kotlin-stdlib</artifactId>
      <version>2.2.0</version>
    </dependency>
    <dependency>
      <groupId>com.liulishuo.filedownloader</groupId>
      <artifactId>library</artifactId>
      <version>1.7.7</version>
      <type>aar</type>
    </dependency>
    <!-- AQuery: the Pangle code's AQuery2 (a stand-in in stubs/) extends its AQuery -->
    <dependency>
      <groupId>com.googlecode.android-query</groupId>
      <artifactId>android-query</artifactId>
      <version>0.25.9</version>
    </dependency>
    <!-- compile scope: a main class (compressionstats/Test) imports junit.framework -->
    <dependency>
      <groupId>junit</groupId>
      <artifactId>junit</artifactId>
      <version>4.13.2</version>
    </dependency>

    <!-- Tests -->
    <dependency>
      <groupId>org.robolectric</groupId>
      <artifactId>robolectric</artifactId>
      <version>${robolectric.version}</version>
      <scope>test</scope>
    </dependency>
  </dependencies>

  <build>
    <testResources>
      <testResource>
        <directory>src/test/resources</directory>
      </testResource>
      <!-- com/android/tools/test_config.properties with absolute paths filled in -->
      <testResource>
        <directory>src/test/resources-filtered</directory>
        <filtering>true</filtering>
      </testResource>
    </testResources>

    <plugins>
      <!-- 2a. copy every AAR (direct and transitive), one directory per AAR (repository layout:
           android.arch.core:runtime and android.arch.lifecycle:runtime are both runtime-1.1.1.aar) -->
      <plugin>
        <groupId>org.apache.maven.plugins</groupId>
        <artifactId>maven-dependency-plugin</artifactId>
        <version>3.8.1</version>
        <executions>
          <execution>
            <id>copy-main-aars</id>
            <phase>initialize</phase>
            <goals><goal>copy-dependencies</goal></goals>
            <configuration>
              <includeTypes>aar</includeTypes>
              <includeScope>compile</includeScope>
              <useRepositoryLayout>true</useRepositoryLayout>
              <outputDirectory>${aar.dir}/main</outputDirectory>
            </configuration>
          </execution>
          <execution>
            <id>copy-test-aars</id>
            <phase>initialize</phase>
            <goals><goal>copy-dependencies</goal></goals>
            <configuration>
              <includeTypes>aar</includeTypes>
              <excludeScope>compile</excludeScope>
              <useRepositoryLayout>true</useRepositoryLayout>
              <outputDirectory>${aar.dir}/test</outputDirectory>
            </configuration>
          </execution>
        </executions>
      </plugin>

      <plugin>
        <groupId>org.apache.maven.plugins</groupId>
        <artifactId>maven-antrun-plugin</artifactId>
        <version>3.1.0</version>
        <executions>
          <!-- 2b + 3. generate-sources: explode each AAR in its own dir (all contain classes.jar),
               unzip the classes.jar files into target/classes, then run aapt -->
          <execution>
            <id>aar-classes-and-aapt</id>
            <phase>generate-sources</phase>
            <goals><goal>run</goal></goals>
            <configuration>
              <target>
                <!-- generic build file run once per AAR directory by <subant>: explode the AAR there and,
                     if it has resources (non-empty R.txt), record its package for aapt extra-packages -->
                <echoxml file="${aar.dir}/explode-aar.xml">
                  <project name="explode-aar" default="explode">
                    <target name="unzip">
                      <unzip dest="."><fileset dir="." includes="*.aar"/></unzip>
                      <condition property="aar.has.res">
                        <and>
                          <available file="res" type="dir"/>
                          <available file="R.txt"/>
                          <length file="R.txt" when="greater" length="0"/>
                        </and>
                      </condition>
                    </target>
                    <target name="explode" depends="unzip" if="aar.has.res">
                      <xmlproperty file="AndroidManifest.xml" prefix="m"/>
                      <echo file="package.txt" message=":${m.manifest(package)}"/>
                    </target>
                  </project>
                </echoxml>
                <mkdir dir="${aar.dir}/main"/>
                <subant genericantfile="${aar.dir}/explode-aar.xml" inheritall="false" failonerror="true">
                  <dirset dir="${aar.dir}/main" includes="**" excludes="**/res/**"/>
                </subant>
                <mkdir dir="${project.build.outputDirectory}"/>
                <unzip dest="${project.build.outputDirectory}">
                  <fileset dir="${aar.dir}/main" includes="**/classes.jar,**/libs/*.jar"/>
                  <patternset><exclude name="META-INF/**"/></patternset>
                </unzip>

                <!-- library resources: every AAR res/ dir as an extra -S, every library package with
                     resources as an extra R package (support code refers to e.g. android.support.design.R) -->
                <pathconvert property="aar.res.args" pathsep=" ">
                  <sort><dirset dir="${aar.dir}/main" includes="**/res"/></sort>
                  <regexpmapper from="^(.*)$" to="-S '\1'"/>
                </pathconvert>
                <loadresource property="aar.packages" failonerror="false">
                  <concat><sort><fileset dir="${aar.dir}/main" includes="**/package.txt"/></sort></concat>
                </loadresource>
                <property name="aar.packages" value=""/>
                <!-- aapt fails on a missing -A dir -->
                <condition property="aapt.assets.args" value="-A '${android.assets.dir}'" else="">
                  <available file="${android.assets.dir}" type="dir"/>
                </condition>

                <mkdir dir="${project.build.directory}/empty-sourcepath"/>
                <mkdir dir="${android.r.dir}"/>
                <mkdir dir="${project.build.directory}/generated-resources"/>
                <exec executable="${aapt.executable}" failonerror="true">
                  <arg value="package"/>
                  <arg value="-f"/>
                  <arg value="-m"/>
                  <arg value="--auto-add-overlay"/>
                  <arg value="-M"/><arg value="${android.manifest}"/>
                  <arg value="-S"/><arg value="${android.res.dir}"/>
                  <arg line="${aar.res.args}"/>
                  <arg line="${aapt.assets.args}"/>
                  <arg value="-I"/><arg value="${android.framework.res}"/>
                  <arg value="-J"/><arg value="${android.r.dir}"/>
                  <arg value="--extra-packages"/><arg value="${android.extra.packages}${aar.packages}"/>
                  <arg value="-F"/><arg value="${android.resource.apk}"/>
                </exec>
              </target>
            </configuration>
          </execution>
          <!-- test-only AARs (androidx.test:monitor, espresso-idling-resource from Robolectric) -->
          <execution>
            <id>test-aar-classes</id>
            <phase>generate-test-sources</phase>
            <goals><goal>run</goal></goals>
            <configuration>
              <target>
                <mkdir dir="${aar.dir}/test"/>
                <subant genericantfile="${aar.dir}/explode-aar.xml" inheritall="false" failonerror="true">
                  <dirset dir="${aar.dir}/test" includes="**" excludes="**/res/**"/>
                </subant>
                <mkdir dir="${project.build.testOutputDirectory}"/>
                <unzip dest="${project.build.testOutputDirectory}">
                  <fileset dir="${aar.dir}/test" includes="**/classes.jar,**/libs/*.jar"/>
                  <patternset><exclude name="META-INF/**"/></patternset>
                </unzip>
              </target>
            </configuration>
          </execution>
        </executions>
      </plugin>

      <plugin>
        <groupId>org.codehaus.mojo</groupId>
        <artifactId>build-helper-maven-plugin</artifactId>
        <version>3.6.0</version>
        <executions>
          <execution>
            <id>add-r-sources</id>
            <phase>generate-sources</phase>
            <goals><goal>add-source</goal></goals>
            <configuration>
              <sources><source>${android.r.dir}</source><source>${project.basedir}/stubs</source></sources>
            </configuration>
          </execution>
        </executions>
      </plugin>

      <plugin>
        <groupId>org.apache.maven.plugins</groupId>
        <artifactId>maven-resources-plugin</artifactId>
        <version>3.3.1</version>
      </plugin>

      <plugin>
        <groupId>org.apache.maven.plugins</groupId>
        <artifactId>maven-compiler-plugin</artifactId>
        <version>3.13.0</version>
        <configuration>
          <encoding>UTF-8</encoding>
          <!-- an empty -sourcepath: javac compiles no excluded file implicitly -->
          <compilerArgs>
            <arg>-sourcepath</arg>
            <arg>${project.build.directory}/empty-sourcepath</arg>
          </compilerArgs>
          <!-- source files still outside the build -->
          <excludes>
@@EXCLUDES@@
          </excludes>
        </configuration>
      </plugin>

      <plugin>
        <groupId>org.apache.maven.plugins</groupId>
        <artifactId>maven-surefire-plugin</artifactId>
        <version>3.5.2</version>
        <configuration>
          <argLine>-Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local=${settings.localRepository}</argLine>
          <systemPropertyVariables>
            <screenshot.dir>${project.build.directory}/screenshots</screenshot.dir>
          </systemPropertyVariables>
        </configuration>
      </plugin>
    </plugins>
  </build>
</project>
